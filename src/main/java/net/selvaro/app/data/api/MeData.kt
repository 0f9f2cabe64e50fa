package net.selvaro.app.data.api

/** Данные текущего пользователя: профиль, статистика, достижения и лимиты ИИ. */
data class MeData(
    val user: User,
    val stats: UserStats,
    val achievements: List<Achievement> = emptyList(),
    val ai: AiLimits? = null,
)
