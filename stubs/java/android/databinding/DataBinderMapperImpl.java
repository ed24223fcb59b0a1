/*
 * Stand-in for the data-binding runtime android.databinding (not served): the mapper that the
 * data-binding compiler generates for the application. It hands the app's layouts to the app's
 * own mapper, com.landetix.www.landetix.DataBinderMapperImpl, and through it to the mappers
 * that one depends on.
 */
package android.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.landetix.www.landetix.DataBinderMapperImpl());
    }
}
