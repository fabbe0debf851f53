package com.dordatro.desktop.core.product

/** Thrown when the import catalog fails its parity check; carries the failing [report]. */
class ImportCatalogDriftException(val report: ParityReport) :
    IllegalStateException("import catalog drift: $report")
