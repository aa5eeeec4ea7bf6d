/*
 * Supplies the view-model factory for the background-check screen: each invoke builds a
 * RepositoryUseCase over a BackgroundCheckApi that uses the SDK's shared network request manager,
 * and wraps it in a ViewModelFactory.
 */
package io.talbevo.sdk.background.check

import app.identity.BackgroundCheckApi
import app.identity.RepositoryUseCase
import app.identity.ViewModelFactory
import io.talbevo.sdk.core.TalbevoSDK

internal class SharedViewModelFactoryProvider : () -> ViewModelFactory {

    override fun invoke(): ViewModelFactory {
        val repositoryUseCase = RepositoryUseCase(
            BackgroundCheckApi(TalbevoSDK.appContainer.networkRequestManager),
        )

        return ViewModelFactory(
            repositoryUseCase,
        )
    }

    companion object {

        val instance = SharedViewModelFactoryProvider()
    }
}
