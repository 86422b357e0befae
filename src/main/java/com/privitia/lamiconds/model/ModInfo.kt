package com.privitia.lamiconds.model

/** A mod of the catalog; description is HTML. */
data class ModInfo(val name: String, val pictureUrl: String?, val description: String)
