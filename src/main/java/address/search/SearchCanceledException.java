/*
 * Unchecked exception whose message always reports a search canceled by the user.
 */
package address.search;

public class SearchCanceledException extends RuntimeException {

    @Override
    public String getMessage(){
        return "Searching canceled by user";
    }
}
