// Stand-in for SQLite3 Multiple Ciphers' SQLiteMCSqlCipherConfig (io.github.willena:sqlite-jdbc), which no
// registry reachable here serves. It builds the connection properties for org.xerial:sqlite-jdbc, which
// has no cipher: the key is kept but not applied, so the databases are NOT encrypted in this build.
package org.sqlite.mc

import java.util.Properties

class SQLiteMCSqlCipherConfig private constructor(private val key: String?) {

    fun withKey(key: String): SQLiteMCSqlCipherConfig = SQLiteMCSqlCipherConfig(key)

    fun build(): SQLiteMCSqlCipherConfig = this

    /** Properties for DriverManager; the plain driver ignores the cipher, so no key is passed on. */
    fun toProperties(): Properties = Properties()

    companion object {
        // Unlike the library, where the V4 defaults carry SQLCipher 4 cipher settings, this stub
        // sets none.
        @JvmStatic
        fun getV4Defaults(): SQLiteMCSqlCipherConfig = SQLiteMCSqlCipherConfig(null)
    }
}
