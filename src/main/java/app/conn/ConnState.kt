package app.conn

import app.connection2.ConnectionState

/** ConnMngr's connection states under the name the upgrade screen uses. */
typealias ConnState = ConnectionState
