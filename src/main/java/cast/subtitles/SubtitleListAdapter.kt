package cast.subtitles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import model.TrackVariantInfo
import resources.IdResources

/**
 * Shows one radio button per track. It checks the row whose track id matches selectedTrack, or the
 * first row when nothing is selected.
 */
internal class SubtitleListAdapter(
    context: Context,
    private val layoutResId: Int,
    private val tracks: List<TrackVariantInfo>,
    private var selectedTrack: TrackVariantInfo?,
    private val selectionCallback: SubtitleSelectionCallback
) : ArrayAdapter<TrackVariantInfo>(context, layoutResId, tracks) {

    private class ViewHolder {
        private var button: RadioButton? = null

        fun getButton(): RadioButton? = button

        fun setButton(button: RadioButton?) {
            this.button = button
        }
    }

    override fun getItem(position: Int): TrackVariantInfo {
        return tracks[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val viewHolder: ViewHolder
        val view: View

        if (convertView == null) {
            viewHolder = ViewHolder()
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
            viewHolder.setButton(view.findViewById(IdResources.subtitleRadioButton))
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        // The track is stored on the button's tag so the click handler reads this row's current
        // item even after the view is recycled.
        viewHolder.getButton()?.tag = item
        viewHolder.getButton()?.text = item.label

        // Set checked state based on selection
        if (selectedTrack != null && selectedTrack?.id == item.id) {
            // Matching is by track id, so tracks that share a label are still told apart.
            viewHolder.getButton()?.isChecked = true
        } else {
            // Check the first track by default if none selected
            viewHolder.getButton()?.isChecked = (position == 0) && (selectedTrack == null)
        }

        viewHolder.getButton()?.setOnClickListener {
            val clickedTrack = it.tag as TrackVariantInfo
            selectedTrack = clickedTrack
            selectionCallback.select(clickedTrack)
            // Each row's button is independent, so the previously checked row is cleared only by
            // rebinding every row.
            notifyDataSetChanged()
        }

        return view
    }
}
