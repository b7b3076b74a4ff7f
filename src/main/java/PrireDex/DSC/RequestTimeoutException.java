/*
 * Carries the name of the connection whose read timed out, which PlainProtocolAgent.receive sets
 * before rethrowing, plus an optional wrapped exception kept in its own field rather than as the
 * cause.
 */
package PrireDex.DSC;

/*
 읽기 작업시 제한시간이 지나도 데이터를 읽어드릴 수 없는 상황에서 발생된다.
*/
public class RequestTimeoutException extends Exception {
    private String connectionName;
    private Exception innerException;
    public RequestTimeoutException() {

    }

    public RequestTimeoutException(Exception p_innerException) {
        this.innerException = p_innerException;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionName() {
        return connectionName;
    }
}
