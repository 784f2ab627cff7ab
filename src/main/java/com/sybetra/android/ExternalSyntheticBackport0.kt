/*
 * Declares an empty class with no members or behaviour.
 */
package com.sybetra.android

class ExternalSyntheticBackport0
