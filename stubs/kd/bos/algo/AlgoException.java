// Stands in for the platform's AlgoException: a failed DataSet operation or a lost cached result.
package kd.bos.algo;

public class AlgoException extends kd.bos.exception.KDException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
