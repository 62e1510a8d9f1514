/*
 * Stand-in for the Zendesk Support SDK's request and help center models, which no registry
 * serves: only the fields that the app sets or reads.
 */
package zendesk.support

class CreateRequest {
    var subject: String? = null
    var description: String? = null
    var customFields: List<CustomField> = emptyList()
    var tags: List<String> = emptyList()
}

/** A ticket field by its id; its value may be text, a number, a flag or nothing. */
class CustomField(val id: Long, val value: Any?)

/** A request as the server stored it. */
class Request(val id: Long)

class Article(val id: Long, val title: String, val body: String)

class Section(val title: String, val articles: List<Article>)
