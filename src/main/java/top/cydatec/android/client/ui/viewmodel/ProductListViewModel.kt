/*
 * Exposes the sectioned product list and the model index from ProductRepository, both read once
 * when the view model is constructed and then held as fixed values.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import top.cydatec.android.client.data.model.DeviceSection
import top.cydatec.android.client.data.repositories.ProductRepository

@HiltViewModel
class ProductListViewModel @Inject constructor(
    private val productRepository: ProductRepository
) : ViewModel() {
    val deviceList: List<DeviceSection> = productRepository.getProductList()
    val modelIndex: Map<String, List<String>> = productRepository.getModelIndex()
}
