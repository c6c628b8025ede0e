/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.fenmetro.huesdk.data.schedule

class RoutineBuilder
