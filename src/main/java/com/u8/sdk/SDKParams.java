/*
 * Holds SDK configuration as string key/value pairs and parses typed values on read. getInt yields
 * 0 for a missing or unparsable value. The other numeric getters and getBoolean yield null in
 * those cases.
 */
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {

	private Map<String, String> configs;
	
	public SDKParams()
	{
		this.configs = new HashMap<String, String>();
	}
	
	/**
	 * Entries are copied one by one into a new map, so later changes to the passed map are not
	 * seen; a null map gives an empty config.
	 */
	public SDKParams(Map<String, String> configs)
	{
		this();
		if(configs != null)
		{
			for(String key : configs.keySet())
			{
				this.put(key, configs.get(key));
			}
		}
	}
	
	public boolean contains(String key)
	{
		return this.configs.containsKey(key);
	}
	
	public void put(String key, String value)
	{
		this.configs.put(key, value);
	}
	
	public String getString(String key)
	{
		// A key stored with a null value and a missing key both return null.
		return this.configs.containsKey(key) ? this.configs.get(key) : null;
	}
	
	public int getInt(String key)
	{
		String val = getString(key);
		try
		{
			// Example: "12a" fails to parse, prints a stack trace and falls through to return 0,
			// the same as a missing key.
			return val == null ? 0 : Integer.parseInt(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public Float getFloat(String key)
	{
		String val = getString(key);
		try
		{
			return val == null ? null : Float.parseFloat(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Double getDouble(String key)
	{
		String val = getString(key);
		try
		{
			return val == null ? null : Double.parseDouble(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Long getLong(String key)
	{
		String val = getString(key);
		try
		{
			return val == null ? null : Long.parseLong(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Boolean getBoolean(String key)
	{
		String val = getString(key);
		try
		{
			// parseBoolean never throws; any text other than "true" in any case, such as "yes",
			// gives false.
			return val == null ? null : Boolean.parseBoolean(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Short getShort(String key)
	{
		String val = getString(key);
		try
		{
			return val == null ? null : Short.parseShort(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public Byte getByte(String key)
	{
		String val = getString(key);
		try
		{
			return val == null ? null : Byte.parseByte(val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes one key=value line per entry in the map's iteration order, which HashMap does not
	 * fix.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(String key : this.configs.keySet())
		{
			sb.append(key).append("=").append(this.configs.get(key)).append("\n");
		}
		
		return sb.toString();
	}
	
}
