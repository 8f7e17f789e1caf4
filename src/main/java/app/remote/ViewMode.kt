package app.remote

enum class ViewMode { Control, State, Statistics }
