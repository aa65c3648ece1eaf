/*
 * A concrete LormeRex subclass that getInstance can create reflectively.
 */
package com.stardust.lormerex.inrt.lormerex;

public final class LormeRex extends com.stardust.lormerex.LormeRex {
}
