package demodata

import app.migration.b_2

/**
 * Declares no members of its own; all behavior comes from b_2.
 */
class DefaultCallbackAdapter : b_2
