// Stand-in for the loader of a native code protector that no registry serves: this build keeps the Kotlin bodies, so there is nothing to load.
package np.dcc.protect

object EntryPoint {
    @JvmStatic
    fun stub(id: Int) {}
}
