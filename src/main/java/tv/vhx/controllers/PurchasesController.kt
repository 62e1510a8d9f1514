/*
 * Answers from the product ids that AccessApiClient holds as unlocked: the count comes straight
 * from that set, and the products come from fetching each one concurrently into a single list.
 */
package tv.vhx.controllers

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct

/**
 * The products (TVOD) the user has bought or rented.
 */
object PurchasesController {
    fun purchasedTvodsCount(): Int = AccessApiClient.unlockedProductIds.size

    /**
     * defer reads the ids at subscribe time, and an empty id set yields an empty list.
     */
    fun tvodItems(): Single<List<OTTProduct>> = Single.defer {
        Single.merge(AccessApiClient.unlockedProductIds.map { RestClient.getApiServicesV2().product(it) }).toList()
    }.subscribeOn(Schedulers.io())
}
