package app.main

/** The main screen's groups tab, which follows the device open on top of a group's list. */
typealias TopFragmentTracker = groups.GroupsTabFrg
