/*
 * Sorts a list by a text of each item in the order of the user's language (case and accents
 * weigh less than letters), with a second comparator for items whose texts compare equal.
 */
package base

import java.text.Collator

fun <T> MutableList<T>.sortByText(textSelector: (T) -> String, thenComparator: Comparator<T>) {
    sortWith(compareBy(Collator.getInstance(), textSelector).then(thenComparator))
}
