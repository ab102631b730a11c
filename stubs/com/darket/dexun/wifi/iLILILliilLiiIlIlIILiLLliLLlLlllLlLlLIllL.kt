/*
 * Stand-in for the generated class that hides the app's strings from a reader.
 * It decodes nothing: it hands back the bytes it was given, as they are.
 */
package com.darket.dexun.wifi

object iLILILliilLiiIlIlIILiLLliLLlLlllLlLlLIllL {
    fun IIIlLILiIlIiiIlIlLiLIIIILLiIlIllllLIiLiiI(data: ByteArray, key: ByteArray): String =
        data.contentToString() + key.contentToString()
}
