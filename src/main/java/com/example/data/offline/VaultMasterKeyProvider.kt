/*
 * Supplies the AES key that wraps each vault file's own data key.
 */
package com.example.data.offline

import javax.crypto.SecretKey

interface VaultMasterKeyProvider {
    /**
     * The key is used with AES/GCM and no IV of the caller's, so it must let the cipher choose one.
     */
    fun getOrCreateMasterKey(): SecretKey
}
