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
    
    public ServiceResponse<BookInfoResponse> bookInfo(String bookCode) {
        // Relative path with no leading slash, e.g. bookCode "B1" gives "B1/Info".
        String requestUrl = bookCode + "/Info";
        ServiceResponse<BookInfoResponse> response = serviceClient.requestGet(requestUrl, BookInfoResponse.class);

        return response;
    }
}
