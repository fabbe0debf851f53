/*
 * Seven unit kinds; VersionStructure indexes only PARAGRAPH units by block index.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class UnitType { PAGE, PARAGRAPH, SECTION, SLIDE, SHEET_REGION, ROW, MESSAGE }
