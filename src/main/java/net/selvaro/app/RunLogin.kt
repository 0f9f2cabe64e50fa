/*
 * Logs in through the repository and records loading, a notice, an error or a TOTP challenge token
 * in auth, replacing the whole state at each step.
 */
package net.selvaro.app

internal

suspend fun SelvaroViewModel.runLogin(username: String, password: String) {

    if (username.isBlank() || password.isBlank()) {

        auth = auth.copy(error = "Введите логин и пароль.")

        return

    }

    auth = AuthUiState(loading = true)

    try {

        val result = repository.login(username, password)

        // When a second factor is required, the function returns early with the challenge token,
        // so acceptAuth, refreshMe and loadNews are skipped.
        if (result.requiresTotp) {

            auth = AuthUiState(

                notice = "Введите код из приложения-аутентификатора.",

                totpChallenge = result.challengeToken

            )

            return

        }

        repository.acceptAuth(result)

        auth = AuthUiState(notice = "Вы вошли в selvaro.")

        refreshMe()

        loadNews(refresh = true)

    } catch (error: Throwable) {

        auth = AuthUiState(error = error.userMessage())

    }

}
