/*
 * Three view modes; Section names the same enum.
 */
package app.remote

enum class ViewMode { Control, State, Statistics }

typealias Section = ViewMode
