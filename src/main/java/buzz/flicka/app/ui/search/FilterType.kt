/*
 * Lists ten filter kinds, NONE among them, as plain enum constants.
 */
package buzz.flicka.app.ui.search

enum class FilterType {
    NONE, SORT, GENRE, CATEGORY, LANGUAGE, AGE_RATING, SUBTITLES, ACTOR, DIRECTOR, YEAR
}
