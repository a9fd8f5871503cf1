package com.solrora.focus

/** 解析后的落点仓库目标，附带是否私有及默认分支。 */
data class ResolvedGitNotesTarget(
    val target: GitNotesTarget,
    val isPrivate: Boolean,
    val defaultBranch: String
)
