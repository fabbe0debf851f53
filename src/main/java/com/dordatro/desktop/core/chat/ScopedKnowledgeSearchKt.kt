package com.dordatro.desktop.core.chat
