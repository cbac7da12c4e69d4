/*
 * Immutable pair of a permission type and its description, handed to IXNPlus.onGrand together with
 * the grant result.
 */
package com.quatatec.plus.statistic.utils;

/**
 * A permission and its description, as sent with the grant event.
 */
public class XNPermissionType {

    private final String permissionsType;
    private final String permissionsDescription;

    public XNPermissionType(String permissionsType, String permissionsDescription) {
        this.permissionsType = permissionsType;
        this.permissionsDescription = permissionsDescription;
    }

    public String getPermissionsType() {
        return permissionsType;
    }

    public String getPermissionsDescription() {
        return permissionsDescription;
    }
}
