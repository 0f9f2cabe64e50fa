/*
 * Registers an account, accepts the returned auth, then calls refreshMe and loadNews with refresh,
 * reporting each outcome through a fresh AuthUiState.
 */
package net.selvaro.app

internal

suspend fun SelvaroViewModel.runRegister(username: String, password: String, email: String, referralCode: String?) {

    // On a short username or password, or an email with no '@', only the error field changes in
    // auth.
    if (username.length < 4 || password.length < 6 || !email.contains('@')) {

        auth = auth.copy(error = "Логин — от 4 символов, пароль — от 6; проверьте почту.")

        return

    }

    auth = AuthUiState(loading = true)

    try {

        val result = repository.register(username, email, password, referralCode)

        repository.acceptAuth(result)

        // A null emailSent counts as not sent and gives the notice that asks the user to request
        // the code in the profile.
        auth = AuthUiState(

            notice = if (result.emailSent == true) "Аккаунт создан. Код подтверждения отправлен на почту."

            else "Аккаунт создан, но письмо не отправилось. Запросите код в профиле."

        )

        refreshMe()

        loadNews(refresh = true)

    } catch (error: Throwable) {

        auth = AuthUiState(error = error.userMessage())

    }

}
