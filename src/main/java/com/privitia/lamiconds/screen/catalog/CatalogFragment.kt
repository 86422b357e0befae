/*
 * Reads the bundled mods.json array each time the view is created, shows each entry's name in a
 * plain list, and on a tap copies that entry into the shared DownloadState before navigating to
 * the details screen. List positions match the array indices because names is built in array
 * order, so the click handler reads the same array by position. DownloadState is written before
 * navigate is called.
 */
package com.privitia.lamiconds.screen.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.privitia.lamiconds.model.DownloadInfo
import com.privitia.lamiconds.model.ModInfo
import com.privitia.lamiconds.screen.DownloadState
import mcpe.tnt.addons.R
import org.json.JSONArray

/** The start screen: lists the mods of assets/mods.json and opens the details of the one tapped. */
class CatalogFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The whole asset is read into one string and parsed at once; a missing file or malformed
        // JSON throws here.
        val mods = JSONArray(requireContext().assets.open("mods.json").bufferedReader().use { it.readText() })
        val names = (0 until mods.length()).map { mods.getJSONObject(it).getString("name") }
        val listViewMods = view.findViewById<ListView>(R.id.listViewMods)
        listViewMods.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
        listViewMods.setOnItemClickListener { _, _, position, _ ->
            val mod = mods.getJSONObject(position)
            // optString gives a non-null default when pictureUrl is absent, so pictureUrl is never
            // null from here, while a missing name, description, url or fileName makes getString
            // throw on the tap.
            DownloadState.mod = ModInfo(mod.getString("name"), mod.optString("pictureUrl"), mod.getString("description"))
            DownloadState.downloadInfo = DownloadInfo(mod.getString("url"), mod.getString("fileName"))
            findNavController().navigate(R.id.action_catalogFragment_to_detailsFragment)
        }
    }
}
