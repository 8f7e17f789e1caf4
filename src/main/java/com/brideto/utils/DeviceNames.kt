package com.brideto.utils

/** The model in a sensor operator's destination ("PEK", model, 8-digit serial). */
fun deviceTypeName(destination: String): String = destination.removePrefix("PEK").dropLast(8)
