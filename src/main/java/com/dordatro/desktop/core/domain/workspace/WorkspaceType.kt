/*
 * Two workspace kinds exist: personal and team.
 */
package com.dordatro.desktop.core.domain.workspace

enum class WorkspaceType {
    PERSONAL,
    TEAM,
}
