// Replacement of the maker's common library: an error that carries its own RFC 9457 answer.
package io.taltenor.common.util.rest.errors;

import org.springframework.http.ProblemDetail;

/** Answered with the status of the ProblemDetail, and the ProblemDetail as the body. */
public class ProblemDetailsException extends RuntimeException {

    private final ProblemDetail problemDetail;

    public ProblemDetailsException(ProblemDetail problemDetail) {
        super(problemDetail.getDetail() != null ? problemDetail.getDetail() : problemDetail.getTitle());
        this.problemDetail = problemDetail;
    }

    public ProblemDetail getProblemDetail() {
        return problemDetail;
    }
}
