/*
 * Holds NATS subject names as interface constants, which are implicitly public, static and final.
 */
package br.com.pelretra.adapter.nats;

public interface NatsSubjects {

    // Sender Subjects
    String SUBJECT_PROCESSOR = "incloud.v1.sig.pub.v1.processor";
    String SUBJECT_PROCESSOR_ERROR ="incloud.v1.sig.pub.v1.processor.error";
    /**
     * NatsListener subscribes to these five pub subjects, each followed by "." and the application
     * id.
     */
    String SUBJECT_OLT_ACTIVE = "incloud.v1.sig.pub.v1.olts";
    String SUBJECT_WRITE = "incloud.v1.sig.pub.v1.write";
    String SUBJECT_READ = "incloud.v1.sig.pub.v1.read";
    String SUBJECT_READ_INIT = "incloud.v1.sig.pub.v1.init";
    String SUBJECT_READ_LONG_TIME_PUB = "incloud.v1.sig.pub.v1.longtime";

    // Subject requests
    String SUBJECT_OLT_ACTIVE_REQUEST = "incloud.v1.sig.request.v1.olts";
    String SUBJECT_READ_REQUEST = "incloud.v1.sig.request.v1.read";
    String SUBJECT_READ_INIT_REQUEST = "incloud.v1.sig.request.v1.init";
    String SUBJECT_BACKGROUND = "incloud.v1.sig.request.v1.background";
    String SUBJECT_READ_LONG_TIME = "incloud.v1.sig.request.v1.longtime";



}
