/*
 * Built from one script's PlutoJS; declares no members of its own.
 */
package org.lormerex.autojspro.v8.api.accessibility

import org.lormerex.autojspro.v8.PlutoJS

class AccessibilityGlobals(plutoJS: PlutoJS)
