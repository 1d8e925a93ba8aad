package com.adventnet.servicedesk.asset.util;

public class AssetUtil {

    private static final AssetUtil INSTANCE = new AssetUtil();

    public static AssetUtil getInstance() {
        return INSTANCE;
    }
}
