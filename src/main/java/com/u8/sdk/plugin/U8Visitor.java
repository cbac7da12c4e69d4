/*
 * Lazily created singleton that forwards visitor-account checks and the upgrade-screen request to
 * an installed IVisitor, and relays upgrade outcomes to a registered IVisitorListener; either
 * delegate may be unset, in which case calls do nothing.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.IVisitor;
import com.u8.sdk.log.Log;
import com.u8.sdk.verify.UVisitorUpgradeResult;

public class U8Visitor {

	private static U8Visitor instance;
	
	private IVisitor visitor;
	private IVisitorListener listener;
	
	/**
	 * 获取访客实例
	 */
	public static U8Visitor getInstance() {
		
		if(instance == null) {
			instance = new U8Visitor();
		}
		
		return instance;
	}
	
	public void setVisitor(IVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * The listener that hears of upgrade results.
	 */
	public void setListener(IVisitorListener listener) {
		this.listener = listener;
	}
	
	public boolean isVisitor() {
		// Falls back to false while no visitor has been set.
		boolean isVisitor = false;
		if(this.visitor != null) {
			isVisitor = this.visitor.isVisitor();
		}
		return isVisitor;
	}
	
	/**
	 * 显示升级正式账号界面
	 */
	public void showUpgrade() {
		if(this.visitor != null) {
			this.visitor.showUpgrade();
		}
	}
	
	public void onVisitorUpgradeSuccess(UVisitorUpgradeResult result) {
		if(this.listener != null) {
			this.listener.onUpgradeSuccess(result);
		}
		else {
			// A success arriving before setListener is only logged; the failure path below drops
			// its message silently instead.
			Log.w("U8SDK", "onVisitorUpgradeSuccess but listener is null");
		}
	}

	public void onVisitorUpgradeFailed(String msg) {
		if(this.listener != null) {
			this.listener.onUpgradeFailed(msg);
		}
	}
	
	/**
	 * Both callbacks run on the caller's thread, called directly from the two onVisitorUpgrade
	 * methods.
	 */
	public interface IVisitorListener {
		void onUpgradeSuccess(UVisitorUpgradeResult result);
		
		void onUpgradeFailed(String msg);
	}
}
