// Stand-in for androidx.databinding.DataBinderMapperImpl, the class that the data-binding compiler
// (not served here) generates into the app: it joins the app's own mapper
// (com.dallator.cnArcher.DataBinderMapperImpl) and, through it, the base adapters' mapper.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dallator.cnArcher.DataBinderMapperImpl());
    }
}
