package app.connect

import command.CommandSource

// Who gave a command (app, notification, system), under the names the command layer uses.

typealias ConnectMode = CommandSource

typealias ConnectType = CommandSource

typealias ConnectionType = CommandSource
