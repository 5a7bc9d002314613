/*
 * Single callback that receives an AddressBeforeCreating; FavoriteView2.initMapView takes one to
 * deliver its result.
 */
package addresses.presenter;

import app.address2.AddressBeforeCreating;

public interface FavoriteEditListener {

    void onResult(AddressBeforeCreating result);

}
