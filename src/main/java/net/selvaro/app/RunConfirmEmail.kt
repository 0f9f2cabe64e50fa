/*
 * Confirms an email verification code through the repository, keeping the loading flag and message
 * in emailVerification in step, then calls refreshMe on success.
 */
package net.selvaro.app

internal

suspend fun SelvaroViewModel.runConfirmEmail(code: String) {

    // Only codes exactly six characters long reach the repository, and digits are not checked
    // here.
    if (code.length != 6) {

        emailVerification = emailVerification.copy(message = "Введите шестизначный код.")

        return

    }

    emailVerification = emailVerification.copy(loading = true, message = null)

    try {

        repository.confirmVerification(code)

        // Success replaces the whole state, which clears loading and any earlier message.
        emailVerification = EmailVerificationUiState(message = "Почта подтверждена.")

        refreshMe()

    } catch (error: Throwable) {

        emailVerification = emailVerification.copy(loading = false, message = error.userMessage())

    }

}
