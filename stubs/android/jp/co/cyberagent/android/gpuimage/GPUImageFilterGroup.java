package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GPUImage's filter group (GPU passes one after another): applies its filters to the
 * pixels on the CPU, in the order added.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
	private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

	public void addFilter(GPUImageFilter filter) {
		filters.add(filter);
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (GPUImageFilter filter : filters) {
			filter.apply(pixels, width, height);
		}
	}
}
