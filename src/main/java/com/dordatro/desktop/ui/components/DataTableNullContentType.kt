package com.dordatro.desktop.ui.components

/** No content-type bucketing for the data table. */
private object DataTableNullContentType : (Any?) -> Any? {
    /**
     * Every row yields null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
