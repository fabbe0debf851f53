package com.dordatro.desktop.ui.components
