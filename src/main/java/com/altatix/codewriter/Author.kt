package com.altatix.codewriter

/** Who is making a change: the human through the app, or the agent through the tools. */
enum class Author(val id: String) {
  USER("user"),
  /**
   * Default author for replace and create; USER is the default elsewhere.
   */
  ASSISTANT("assistant"),
}
