/*
 * Shows one thumbnail per colour filter, each rendered from the editor's thumbnail bitmap, and
 * renders the full-size original with a filter into the editor preview when its thumbnail is
 * tapped. Resuming the mode fills the name-to-type map, renders each thumbnail with one shared
 * GPUImage, and attaches a click handler that records the filter's display name in the shared
 * image metadata. getFilter turns a type into either a pass-through filter, a lookup-table filter,
 * or a group of a lookup table and a vignette.
 */
package com.on.activities.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.on.android.Conf;
import com.on.android.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class FilterMode extends BaseMode {
    /**
     * Insertion order decides the order in which thumbnails are added to the editor. Keys are the
     * labels shown under each thumbnail and are also the values written to the metadata.
     */
    private final LinkedHashMap<String, FilterType> filters = new LinkedHashMap<String, FilterType>();
    private GPUImage gpuImage = null;

    private static enum FilterType {NONE, VIBRANCE, EXPOSE, LUNA, KOOPZ, CHARMED, TORK, GRAPPLE, DARKNIGHT, LOMO, HAPPY, CHILL, CARNATION, CAPONE, SOFTBLEACH, LEAF, SUBWAY, HOTWHEELS, PUMPKIN}

    ;

    public FilterMode(Context context, EditableImageProvider editor) {
        super(context, editor);
        // The one GPUImage is reused for every thumbnail render and for every full-size render;
        // each use first swaps in its source bitmap and filter.
        gpuImage = new GPUImage(context);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.image_filters);
    }

    public void loadFilters() {
        // Clearing first means a second resume rebuilds the same entries rather than adding to old
        // ones. A repeated name would replace the earlier type and so give one fewer thumbnail.
        filters.clear();
        filters.put("Normal", FilterType.NONE);
        filters.put("Vibrance", FilterType.VIBRANCE);
        filters.put("Expose", FilterType.EXPOSE);
        filters.put("Luna", FilterType.LUNA);
        filters.put("Koopz", FilterType.KOOPZ);
        filters.put("Charmed", FilterType.CHARMED);
        filters.put("Tork", FilterType.TORK);
        filters.put("Grapple", FilterType.GRAPPLE);
        filters.put("DarkNight", FilterType.DARKNIGHT);
        filters.put("Lomo", FilterType.LOMO);
        filters.put("Happy", FilterType.HAPPY);
        filters.put("Chill", FilterType.CHILL);
        filters.put("Carnation", FilterType.CARNATION);
        filters.put("Capone", FilterType.CAPONE);
        filters.put("SoftBleach", FilterType.SOFTBLEACH);
        filters.put("Leaf", FilterType.LEAF);
        filters.put("Subway", FilterType.SUBWAY);
        filters.put("HotWheels", FilterType.HOTWHEELS);
        filters.put("Pumpkin", FilterType.PUMPKIN);
    }

    public void prepareThumbs() {
        loadFilters();
        // The thumbnail is set once, so every pass of the loop renders the same small bitmap with
        // a different filter.
        gpuImage.setImage(editor.getThumbnail());
        for (Map.Entry<String, FilterType> entry : filters.entrySet()) {
            final String filterName = entry.getKey();
            final FilterType filterType = entry.getValue();
            gpuImage.setFilter(getFilter(filterType));
            Bitmap image = gpuImage.getBitmapWithFilterApplied();

            View thumbnail = View.inflate(context, R.layout.image_filter_thumbnail, null);
            ((TextView) thumbnail.findViewById(R.id.name)).setText(filterName);
            ImageView thumb = (ImageView) thumbnail.findViewById(R.id.thumb);
            thumb.setImageBitmap(image);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last tapped filter's label is what stays in the metadata.
                    Conf.imageMetadata.put("metadata[filter]", filterName);
                    // The source must be switched back to the full-size original here, because the
                    // GPUImage was last left holding the thumbnail or a previous image.
                    gpuImage.setImage(editor.getOriginalBitmap());
                    gpuImage.setFilter(getFilter(filterType));
                    editor.setPreview(gpuImage.getBitmapWithFilterApplied());
                }
            });
            editor.addThumbnail(thumbnail);
        }
    }

    @Override
    public void onResume(Bitmap currentImage) {
        super.onResume(currentImage);
        prepareThumbs();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each call builds new filter objects and decodes its lookup bitmap again, so a pass of
     * prepareThumbs decodes one table per filter type.
     */
    private GPUImageFilter getFilter(FilterType type) {
        GPUImageLookupFilter lookupFilter;
        GPUImageFilterGroup group;
        GPUImageFilter filter = null;
        GPUImageVignetteFilter vignetteFilter;

        switch (type) {
            case NONE:
                // A plain GPUImageFilter leaves colours unchanged and serves as the 'Normal'
                // entry.
                filter = new GPUImageFilter();
                break;
            case LUNA:
                lookupFilter = new GPUImageLookupFilter();
                lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lut_luna));
                vignetteFilter = new GPUImageVignetteFilter(new PointF(0.5f, 0.5f),
                        new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
                // A filter group applies its members in the order added, so Luna recolours first
                // and then darkens the edges.
                group = new GPUImageFilterGroup();
                group.addFilter(lookupFilter);
                group.addFilter(vignetteFilter);
                filter = group;
                break;
            case CHARMED:
                lookupFilter = new GPUImageLookupFilter();
                lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lut_charmed));
                vignetteFilter = new GPUImageVignetteFilter(new PointF(0.5f, 0.5f),
                        new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
                group = new GPUImageFilterGroup();
                // Here the vignette comes first, so the lookup table also recolours the darkened
                // border.
                group.addFilter(vignetteFilter);
                group.addFilter(lookupFilter);
                filter = group;
                break;
            default:
                // The lookup table drawable is named after the filter type
                String lutFile = "lut_" + type.toString().toLowerCase(Locale.ROOT);

                int id = context.getResources().getIdentifier(lutFile, "drawable", context.getPackageName());
                lookupFilter = new GPUImageLookupFilter();
                lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), id));
                filter = lookupFilter;
        }

        return filter;
    }

}
