/*
 * Constructed with a script's PlutoJS; the class declares no properties or methods.
 */
package org.lormerex.autojspro.v8.api.app

import org.lormerex.autojspro.v8.PlutoJS

class ApplicationGlobals(plutoJS: PlutoJS)
