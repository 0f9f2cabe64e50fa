package net.selvaro.app

internal

suspend fun SelvaroViewModel.runConfirmEmail(code: String) {

    // Only the length is checked, so exactly six characters of any kind pass.
    if (code.length != 6) {

        emailVerification = emailVerification.copy(message = "Введите шестизначный код.")

        return

    }

    emailVerification = emailVerification.copy(sending = true, message = null)

    try {

        repository.confirmVerification(code)

        // Success replaces the whole state, which clears sending and any earlier message.
        emailVerification = EmailVerificationUiState(status = "Почта подтверждена.")

        refreshMe()

    } catch (error: Throwable) {

        emailVerification = emailVerification.copy(sending = false, message = userMessage(error))

    }

}
