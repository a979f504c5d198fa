package com.altatix.logindexer

import java.sql.ResultSet

internal class LogIndexRepositoryTemplatesInClosure1x1(private val repository: LogIndexRepository) : (ResultSet) -> StoredTemplate {
    override fun invoke(resultSet: ResultSet): StoredTemplate = repository.stored(resultSet)
}
