/*
 * Pairs an asset directory path with the asset group that replaces it.
 */
package com.dordatro.desktop.core.assets

public class RetiredAssetDirectory(
    public val directory: String,
    public val replacedBy: AssetGroup,
)
