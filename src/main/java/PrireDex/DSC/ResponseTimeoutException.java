package PrireDex.DSC;

/*
 쓰기 작업시 ACK가 제한 시간안에 오지 않았을때를 나타낸다.
 */
public class ResponseTimeoutException extends Exception {

}
