package ir.midenor.relog.data.local.db

import m0.s_2

/**
 * Abstract, so instances come only from a concrete subclass.
 */
abstract class LogDatabase : s_2()
