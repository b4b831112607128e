/*
 * Orders track entries by title using String.compareTo, which is case-sensitive.
 */
package uk.co.solvalia.scorehelper;

import java.util.Comparator;

class FavouritesComparator implements Comparator<BaseTrackInfo> {

	@Override
	public int compare(BaseTrackInfo arg0, BaseTrackInfo arg1) {
		return arg0.getTitle().compareTo(arg1.getTitle());
	}

}
