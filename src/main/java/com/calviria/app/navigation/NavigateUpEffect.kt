package com.calviria.app.navigation
