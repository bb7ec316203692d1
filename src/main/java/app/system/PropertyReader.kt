/*
 * Reads an Android system property, first by reflectively calling android.os.SystemProperties.get
 * with a cached Method, and otherwise by running the getprop command. The state lives in the
 * singleton, so once reflection throws, every later call goes to getprop.
 */
package app.system

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Method

/**
 * 读取操作系统属性
 * 首次使用反射，失败后使用 Process + getprop
 */
object PropertyReader {
    /**
     * Never reset once set, so a single reflection failure sends all later reads to the process
     * path.
     */
    private var reflectionFailed = false
    private var getPropMethod: Method? = null

    fun getProp(propName: String, defaultResult: String = ""): String {
        // 反射读取系统属性
        if (!reflectionFailed)
            try {
                if (getPropMethod == null)
                    getPropMethod = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String::class.java, String::class.java)
                // A null result from the reflected call is turned into defaultResult.
                return getPropMethod!!.invoke(null, propName, defaultResult) as String? ?: defaultResult
            } catch (e: Exception) {
                getPropMethod = null
                reflectionFailed = true
            }

        // 使用 Process + getprop 读取系统属性
        var process: Process? = null
        return try {
            val command = arrayOf("getprop", propName, defaultResult)
            process = Runtime.getRuntime().exec(command)
            BufferedReader(InputStreamReader(process.inputStream)).readLine()
        } catch (e: IOException) {
            defaultResult
        } finally {
            // Runs on success and on failure, so the getprop process is always ended after its
            // first output line is read.
            process?.destroy()
        }
    }
}
