/*
 * Names the two kinds of authority a screened brain task can have.
 */
package com.dordatro.desktop.core.auth.team

enum class ScreenedBrainTaskAuthorityKind { SCREEN_AUTHORITY, SCREENED_MANAGER }
