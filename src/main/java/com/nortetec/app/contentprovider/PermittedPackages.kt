package com.nortetec.app.contentprovider

/**
 * packageNames is rebuilt on every read, so a new custom set takes effect at the next access
 * check.
 */
internal object PermittedPackages {
    /**
     * The prefix of the content provider authority
     */
    const val prefixContentProvider = "com.nortetec.app.contentprovider."
    
    /**
     * The list of package names that will be granted access to the content provider
     */
    private val entityPackageNames = listOf(
        "com.tiket.gits",
        "blibli.mobile.commerce",
        "com.ranch.mobile",
        "tv.mola.app"
    )
    
    /**
     * Custom package names set using [setCustomEntityPackageNames]
     */
    private val customEntityPackages = mutableSetOf<String>()

    /**
     * Returns all registered package names
     * It is a combination of default and custom registered package names
     */
    val packageNames get() = entityPackageNames + customEntityPackages
    
    /**
     * Replaces rather than merges. The old custom set is cleared first, so an empty set leaves
     * only the defaults.
     */
    fun setCustomEntityPackageNames(packageNames: Set<String>) {
        customEntityPackages.clear()
        customEntityPackages.addAll(packageNames)
    }
}
