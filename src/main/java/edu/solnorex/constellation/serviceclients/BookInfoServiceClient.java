/*
 * Fetches a book's information record with a GET on the book's URL plus /Info and returns the
 * ServiceResponse just as the service client produced it.
 */
package edu.solnorex.constellation.serviceclients;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.BookInfoResponse;
import edu.solnorex.constellation.infrastructure.http.ServiceClient;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;

public class BookInfoServiceClient {
    protected ServiceClient serviceClient;
    
    @Inject
    public BookInfoServiceClient(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }
    
    public ServiceResponse<BookInfoResponse> bookInfo(String bookUrl) {
        // The book's download link with "/Info" appended, e.g. ".../B1.zip" gives ".../B1.zip/Info".
        String requestUrl = bookUrl + "/Info";
        return serviceClient.requestGet(requestUrl, BookInfoResponse.class);
    }
}
