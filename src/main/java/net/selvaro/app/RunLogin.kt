package net.selvaro.app

internal

suspend fun SelvaroViewModel.runLogin(username: String, password: String) {

    if (username.isBlank() || password.isBlank()) {

        auth = auth.copy(error = "Введите логин и пароль.")

        return

    }

    // A fresh state clears any earlier error, info or challenge token.
    auth = AuthUiState(loading = true)

    try {

        val result = repository.login(username, password)

        // A TOTP challenge stops here without acceptAuth, and keeps its token for the next step.
        if (result.requiresTotp) {

            auth = AuthUiState(

                info = "Введите код из приложения-аутентификатора.",

                challengeToken = result.challengeToken

            )

            return

        }

        repository.acceptAuth(result)

        auth = AuthUiState(info = "Вы вошли в selvaro.")

        refreshMe()

        loadNews(silent = true)

    } catch (error: Throwable) {

        auth = AuthUiState(error = userMessage(error))

    }

}
